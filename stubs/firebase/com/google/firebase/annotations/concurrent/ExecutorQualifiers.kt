// Stand-in for Firebase's executor qualifier annotations (@Background, @Blocking, @Lightweight, @UiThread),
// named a_2..d_2 by the merged fragment app.executors.ExecutorFactory.
package L5

annotation class a_2
annotation class b_2
annotation class c_2
annotation class d_2
