/*
 * Holds a list of third-party binding records, each with a type string, a creation time and a user
 * id.
 */
package com.app.chonglangbao.model;

import java.util.List;

public class ThirdBindBean {


    /**
     * Null until setBinds runs; the caller's list is kept as is.
     */
    private List<BindsEntity> binds;

    public void setBinds(List<BindsEntity> binds) {
        this.binds = binds;
    }

    public List<BindsEntity> getBinds() {
        return binds;
    }

    public static class BindsEntity {
        /**
         * type : 绑定类型
         * created_at : 创建时间
         * user_id : 用户id
         */

        private String type;
        /**
         * Stored as a raw string with no parsing.
         */
        private String created_at;
        private int user_id;

        public void setType(String type) {
            this.type = type;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public String getType() {
            return type;
        }

        public String getCreated_at() {
            return created_at;
        }

        public int getUser_id() {
            return user_id;
        }
    }
}
