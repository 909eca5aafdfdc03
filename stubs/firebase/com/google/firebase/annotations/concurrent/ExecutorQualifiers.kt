// Stand-in for Firebase's executor qualifier annotations, used by the merged fragment app.executors.ExecutorFactory.
package com.google.firebase.annotations.concurrent

annotation class Background
annotation class Blocking
annotation class Lightweight
annotation class UiThread
