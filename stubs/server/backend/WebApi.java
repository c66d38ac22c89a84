package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;
import backend.HttpFront.Reply;

/** Plain web pages and the payment order server: the help page (from the seed) and orders. */
final class WebApi {
    private WebApi() {
    }

    static void register(HttpFront http, State st) {
        http.add(BackendServer.HELP_PORT, "/smart/help/rs-2.0/help.htm", Mode.GET, c -> help(st));
        http.add(BackendServer.ORDER_PORT, "/imorder/OrderReq", Mode.PLAIN, c -> order(st, c));
        http.add(BackendServer.ORDER_PORT, "/imorder/notify", Mode.GET, c -> orderState(st, c));
    }

    private static Object help(State st) {
        StringBuilder html = new StringBuilder(
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>帮助</title></head><body><h1>帮助</h1>");
        for (JsonElement e : State.arr(st.seed, "help")) {
            JsonObject item = e.getAsJsonObject();
            html.append("<h3>").append(escape(item.get("q").getAsString())).append("</h3><p>")
                    .append(escape(item.get("a").getAsString())).append("</p>");
        }
        html.append("</body></html>");
        return Reply.text(200, "text/html; charset=UTF-8", html.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** PayParam in, RechargeUtils.Pay out: the order is kept (unpaid: no payment is ever made here). */
    private static Object order(State st, Call c) {
        JsonObject pay = new JsonObject();
        int fee = c.num("fee", 0);
        if (fee <= 0) {
            pay.addProperty("code", -1);
            pay.addProperty("msg", "金额无效");
            return pay;
        }
        String orderId = State.now(State.CHAT_TIME) + String.format("%04d", st.orders.size() + 1);
        JsonObject order = new JsonObject();
        order.addProperty("orderid", orderId);
        order.addProperty("uid", c.num("uid", 0));
        order.addProperty("fee", fee);
        order.addProperty("feename", c.str("feename"));
        order.addProperty("chargetype", c.num("chargetype", 0));
        order.addProperty("status", "unpaid");
        st.orders.add(order);
        pay.addProperty("code", 1);
        pay.addProperty("msg", "下单成功");
        pay.addProperty("orderid", orderId);
        pay.addProperty("notiurl", "http://" + BackendServer.ORDER_HOST + ":" + BackendServer.ORDER_PORT
                + "/imorder/notify?orderid=" + orderId);
        return pay;
    }

    private static Object orderState(State st, Call c) {
        for (JsonObject order : st.orders) {
            if (order.get("orderid").getAsString().equals(c.query.get("orderid"))) {
                return order;
            }
        }
        return Reply.text(404, "application/json; charset=UTF-8", "{\"code\":-1,\"msg\":\"无此订单\"}");
    }
}
