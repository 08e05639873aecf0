/*
 * Stand-in for the SmsVerifyCatcher library (com.stfalcon:smsverifycatcher), which no registry serves:
 * told the text of each SMS that SmsVerifyCatcher catches.
 */
package com.stfalcon.smsverifycatcher;

public interface OnSmsCatchListener<T> {
    void onSmsCatch(String message);
}
