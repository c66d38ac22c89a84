/*
 * Reply holding consumption records, each with an app name, bought item, price, time and type.
 * setType and getType together shift the type code: setType stores the input minus one, and
 * getType maps a stored 0 to TYPE_FIRST, 1 to TYPE_SECOND, and any other or unset value to
 * TYPE_OTHER.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

/**
 * 获取用户消费记录  返回消息体
 * 
 */
public class GetConsumeRsp extends BaseRsp {
    private ArrayList<Consume> consume;

    public ArrayList<Consume> getConsume() {
        return consume;
    }
    public void setConsume(ArrayList<Consume> items) {
        this.consume = items;
    }

    /**
     * The type constants take the values 1, 2 and 3, each one more than the last.
     */
    public static final class ConsumeType {
        public static final int TYPE_FIRST = 1;
        public static final int TYPE_SECOND = TYPE_FIRST + 1;
        public static final int TYPE_OTHER = TYPE_SECOND + 1;
        private static final int[] VALUES = new int[] { TYPE_FIRST, TYPE_SECOND, TYPE_OTHER };
    }

    /**
     * 消费情况 数据结构
     */
    public static class Consume implements HttpParamModel {
        private String app_name;
        private String buy_item;
        private Integer price;
        private String time;
        private Integer type;
        public String getAppName() {
            return app_name;
        }
        public String getBuyItem() {
            return buy_item;
        }
        /**
         * A missing price reads as "0"; otherwise the number is returned as text, so 150 gives
         * "150".
         */
        public String getPrice() {
            return (price != null) ? price.toString() : "0";
        }
        public String getTime() {
            return time;
        }
        /**
         * Example: setType(2) stores 1, which returns TYPE_SECOND (2). setType(1) stores 0, which
         * returns TYPE_FIRST (1). If type was never set it stays null, which returns TYPE_OTHER
         * (3).
         */
        public int getType() {
            if (type != null) {
            	if (type.equals(1)) {
            		return ConsumeType.TYPE_SECOND;
            	}
            	if (type.equals(0)) {
            		return ConsumeType.TYPE_FIRST;
            	}
			}

            return ConsumeType.TYPE_OTHER;
        }
        public void setAppName(String app_name) {
            this.app_name = app_name;
        }
        public void setBuyItem(String buy_item) {
            this.buy_item = buy_item;
        }
        public void setPrice(Integer price) {
            this.price = price;
        }
        public void setTime(String time) {
            this.time = time;
        }
        public void setType(int type) {
        	// Zero is ignored, so any earlier value stays in place and a type that was never set
        	// stays null.
        	if (type != 0) {
				this.type = type -1;
			}
        }

    }

}
