/*
 * Reply that lists fee points, each a FeePoint with an id, name, type, price and discount. The
 * list getter returns the stored list as is, which is null when it was never set.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

/**
 * 可用计费点列表请求 返回消息体
 * 
 */
public class FeePointRsp extends BaseRsp {

    private ArrayList<FeePoint> feepoint;

    public ArrayList<FeePoint> getFeepoint() {
        return feepoint;
    }

    public void setFeepoint(ArrayList<FeePoint> feepoint) {
        this.feepoint = feepoint;
    }

    /**
     * FeePoint is a non-static inner class, so every instance holds a reference to an enclosing
     * FeePointRsp and can only be created through one, for example outer.new FeePoint(...).
     */
    public class FeePoint implements HttpParamModel {
        private int  fee_id;
        private String  fee_name;
        private int  fee_type;
        private int fee_price;
        private int fee_discount;

        /**
         * All five values are stored exactly as given, with no range checks on price or discount.
         */
        public FeePoint(int fee_id, String fee_name, int fee_type,
                        int fee_price, int fee_discount) {
            this.fee_id = fee_id;
            this.fee_name = fee_name;
            this.fee_type = fee_type;
            this.fee_price = fee_price;
            this.fee_discount = fee_discount;
        }

        public int getFee_discount() {
            return fee_discount;
        }

        public int getFee_id() {
            return fee_id;
        }

        public String getFee_name() {
            return fee_name;
        }

        public int getFee_price() {
            return fee_price;
        }

        public int getFee_type() {
            return fee_type;
        }

        public void setFee_discount(int fee_discount) {
            this.fee_discount = fee_discount;
        }

        public void setFee_id(int fee_id) {
            this.fee_id = fee_id;
        }

        public void setFee_name(String fee_name) {
            this.fee_name = fee_name;
        }

        public void setFee_price(int fee_price) {
            this.fee_price = fee_price;
        }

        public void setFee_type(int fee_type) {
            this.fee_type = fee_type;
        }

    }

}
