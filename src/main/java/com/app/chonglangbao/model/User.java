/*
 * Mutable user profile record with public fields. getDisplayName chooses the name to show, and
 * toString lists every instance field for logging. The static loginType is shared by all instances
 * and is not part of toString.
 */
package com.app.chonglangbao.model;

import android.text.TextUtils;

/**
 * 用户类
 */
public class User {

    public String avatar;
    public String small_avatar;
    public String birthday;
    public String created_at;
    public String description;
    public String email;
    public String gender;

     public long id;
    public String mobile;
    public String nickname;
    public int status;
    public String updated_at;
    public String user_ip;
    public boolean verified_email;
    public boolean verified_mobile;

    /**
     * False unless set after construction.
     */
    public boolean is_new = false; //是否是新用户

    //获取显示的用户名
    public String getDisplayName(){
        // Example: a null or empty nickname returns mobile, which may itself be null; nickname
        // "Tom" returns "Tom".
        String displayName = "";
        if(TextUtils.isEmpty(nickname) || nickname.equals("")){
            displayName = mobile;
        }else {
            displayName = nickname;
        }
        return displayName;
    }

    @Override
    public String toString() {
        return "User{" +
                "avatar='" + avatar + '\'' +
                ", small_avatar='" + small_avatar + '\'' +
                ", birthday='" + birthday + '\'' +
                ", created_at='" + created_at + '\'' +
                ", description='" + description + '\'' +
                ", email='" + email + '\'' +
                ", gender='" + gender + '\'' +
                ", id=" + id +
                ", mobile='" + mobile + '\'' +
                ", nickname='" + nickname + '\'' +
                ", status=" + status +
                ", updated_at='" + updated_at + '\'' +
                ", user_ip='" + user_ip + '\'' +
                ", verified_email=" + verified_email +
                ", verified_mobile=" + verified_mobile +
                '}';
    }

    /**
     * Static, so one value is shared across all User objects.
     */
    public static String loginType;
}
