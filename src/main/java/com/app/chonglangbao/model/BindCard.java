/*
 * Read-only holder of the user's bound cards, each an iccid with its alias. No code here assigns
 * the fields.
 */
package com.app.chonglangbao.model;

import java.util.List;

/**
 * 用户绑定的流量卡列表（/v1/cards/users）
 */
public class BindCard {

    private List<CardsEntity> cards;

    public List<CardsEntity> getCards() {
        return cards;
    }

    /**
     * One bound card; its fields stay null unless a parser fills them.
     */
    public static class CardsEntity {
        /**
         * iccid : 卡号
         * alias : 别名
         */
        private String iccid;
        private String alias;

        public String getIccid() {
            return iccid;
        }

        public String getAlias() {
            return alias;
        }
    }
}
