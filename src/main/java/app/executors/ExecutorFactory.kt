package app.executors

import L5.b_2
import L5.c_2
import L5.d_2
import P5.e_2
import P5.q_2
import P5.s_2
import app.coroutine.internal.a0_2
import java.util.concurrent.Executor

/**
 * Each index picks one Executor key from the container; 0 to 2 are fixed, and 3 or any other index
 * falls to the d_2 key.
 */
class ExecutorFactory(val index: Int): e_2 {

    companion object {
        val backgroundExecutor = ExecutorFactory(0)
        val lightExecutor = ExecutorFactory(1)
        val ioExecutor = ExecutorFactory(2)
        val defaultExecutor = ExecutorFactory(3)
    }

    override fun f(container: s_2): Any {
        return when (index) {
            0 -> a0_2(container.d(q_2(L5.a_2::class.java, Executor::class.java)) as Executor)
            1 -> a0_2(container.d(q_2(c_2::class.java, Executor::class.java)) as Executor)
            2 -> a0_2(container.d(q_2(b_2::class.java, Executor::class.java)) as Executor)
            else -> a0_2(container.d(q_2(d_2::class.java, Executor::class.java)) as Executor)
        }
    }
}
