// Stand-in for Google Play services' task listener (Play services is a program on the device and
// its libraries need androidx.fragment's chain of AARs): called once when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
