/*
 * Callback that receives the request code, result code and returned Intent once a user edit
 * finishes.
 */
package com.app.chonglangbao.inter;

import android.content.Intent;

/**
 * 编辑用户信息的完成返回接口
 */
public interface EditUserCallBack {
    void onEditComplete(int requestCode, int resultCode, Intent data);
}
