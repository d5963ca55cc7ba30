/*
 * Holds a list of point records, each with a point amount, a user id, an event and an update time.
 */
package com.app.chonglangbao.model;

import java.util.ArrayList;

public class PointItem {

    /**
     * Null until setPoints is called; the given list is stored by reference, not copied.
     */
    private ArrayList<PointsEntity> points;

    public void setPoints(ArrayList<PointsEntity> points) {
        this.points = points;
    }

    public ArrayList<PointsEntity> getPoints() {
        return points;
    }

    public static class PointsEntity {
        /**
         * point : 积分
         * user_id : 用户id
         * event : 事件
         * updated_at : 更新时间
         */

        private int point;
        private int user_id;
        private String event;
        /**
         * Kept as the raw string; nothing here parses or checks its format.
         */
        private String updated_at;

        public void setPoint(int point) {
            this.point = point;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }

        public int getPoint() {
            return point;
        }

        public int getUser_id() {
            return user_id;
        }

        public String getEvent() {
            return event;
        }

        public String getUpdated_at() {
            return updated_at;
        }
    }
}
