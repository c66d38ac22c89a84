// Stands in for com.talrinor.maframe.concurrent.CancelListener (vendor framework, not public): told
// when the user cancels a running task. The app uses it as a type only.
package com.talrinor.maframe.concurrent;

public interface CancelListener {
    void onCancel();
}
