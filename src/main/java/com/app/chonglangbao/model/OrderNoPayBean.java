/*
 * Wraps a nested object holding one iccid string, matching the shape in the comment below;
 * getIccid returns null until it is set.
 */
package com.app.chonglangbao.model;

public class OrderNoPayBean {

    /**
     * iccid : {"iccid":""}
     */

    private IccidEntity iccid;

    public void setIccid(IccidEntity iccid) {
        this.iccid = iccid;
    }

    public IccidEntity getIccid() {
        return iccid;
    }

    public static class IccidEntity {
        /**
         * iccid :
         */

        private String iccid;

        public void setIccid(String iccid) {
            this.iccid = iccid;
        }

        public String getIccid() {
            return iccid;
        }
    }
}
