// Stand-in for Umeng update's status codes: the one the stand-in answers.
package com.umeng.update;

public class UpdateStatus {
    public static final int No = 1;
}
