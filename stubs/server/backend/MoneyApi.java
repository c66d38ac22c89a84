package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import java.time.LocalDateTime;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The account server (acct): balance, the recharge offers (seed recharge.offers; recharge.first is the
 * first-recharge offer), consume records; and the payment order server: an order is kept unpaid until
 * the payment provider notifies the notify URL that it was paid, which credits the account.
 */
final class MoneyApi {
    private static final String NOTIFY_PATH = "/imorder/notify";

    private MoneyApi() {
    }

    static void register(HttpFront http, State st) {
        int port = BackendServer.ACCOUNT_PORT;
        String base = "/acct/second";
        http.add(port, base + "/get_balance", Mode.SESSION, c -> balance(c));
        http.add(port, base + "/get_recharge", Mode.SESSION, c -> recharges(st, c));
        http.add(port, base + "/get_consume", Mode.SESSION, c -> consumes(c));
        http.add(BackendServer.ORDER_PORT, "/imorder/OrderReq", Mode.PLAIN, c -> order(st, c));
        http.add(BackendServer.ORDER_PORT, NOTIFY_PATH, Mode.PLAIN, c -> notifyPaid(st, c));
    }

    /** The requests carry the account's password (md5): a wrong one is refused. */
    private static boolean passwordOk(Call c) {
        return c.session.account.password.equalsIgnoreCase(String.valueOf(c.str("app_password")));
    }

    /** GetBalanceRsp. */
    private static Object balance(Call c) {
        if (!passwordOk(c)) {
            return fail(-1, "密码错误");
        }
        JsonObject o = ok();
        o.addProperty("balance", c.session.account.balance);
        return o;
    }

    /** GetRechargeRsp: the offers of the pay type asked for (pay_type 0 default, 1 carrier billing). */
    private static Object recharges(State st, Call c) {
        if (!passwordOk(c)) {
            return fail(-1, "密码错误");
        }
        int payType = c.num("pay_type", 0);
        JsonArray list = new JsonArray();
        for (JsonElement e : State.arr(State.obj(st.seed, "recharge"), "offers")) {
            JsonObject offer = e.getAsJsonObject().deepCopy();
            JsonElement t = offer.remove("pay_type");
            if ((t == null ? 0 : t.getAsInt()) == payType) {
                list.add(offer);
            }
        }
        JsonObject o = ok();
        o.add("recharges", list);
        return o;
    }

    /** GetConsumeRsp: the purchases between start_time and end_time (yyyy-MM-dd HH:mm:ss, both included). */
    private static Object consumes(Call c) {
        if (!passwordOk(c)) {
            return fail(-1, "密码错误");
        }
        LocalDateTime from;
        LocalDateTime to;
        try {
            from = LocalDateTime.parse(c.str("start_time"), State.LBS_TIME);
            to = LocalDateTime.parse(c.str("end_time"), State.LBS_TIME);
        } catch (RuntimeException e) {
            return fail(-1, "时间格式错误");
        }
        JsonArray list = new JsonArray();
        for (JsonObject item : c.session.account.consumes) {
            LocalDateTime t = LocalDateTime.parse(item.get("time").getAsString(), State.LBS_TIME);
            if (!t.isBefore(from) && !t.isAfter(to)) {
                list.add(item);
            }
        }
        JsonObject o = ok();
        o.add("consume", list);
        return o;
    }

    /** PayParam in, RechargeUtils.Pay out: the order is kept unpaid until its payment is notified. */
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
        pay.addProperty("notiurl", "http://" + BackendServer.ORDER_HOST + ":" + BackendServer.ORDER_PORT + NOTIFY_PATH);
        return pay;
    }

    /**
     * The payment provider's notice {orderid, result: "SUCCESS"}: the order becomes paid and its
     * account is credited with what the offer of that price gives (the first-recharge offer while the
     * account has never recharged), or the fee itself.
     */
    private static Object notifyPaid(State st, Call c) {
        JsonObject answer = new JsonObject();
        for (JsonObject order : st.orders) {
            if (order.get("orderid").getAsString().equals(c.str("orderid"))) {
                State.Account a = st.accountsById.get(order.get("uid").getAsInt());
                if ("SUCCESS".equals(c.str("result")) && "unpaid".equals(order.get("status").getAsString())
                        && a != null) {
                    order.addProperty("status", "paid");
                    a.balance += credit(st, a, order.get("fee").getAsInt());
                    a.recharged = true;
                }
                answer.addProperty("code", 1);
                answer.addProperty("status", order.get("status").getAsString());
                return answer;
            }
        }
        answer.addProperty("code", -1);
        answer.addProperty("msg", "无此订单");
        return answer;
    }

    private static int credit(State st, State.Account a, int fee) {
        JsonObject recharge = State.obj(st.seed, "recharge");
        JsonObject first = State.obj(recharge, "first");
        if (!a.recharged && first.has("price") && first.get("price").getAsInt() == fee) {
            return first.get("recharge").getAsInt();
        }
        for (JsonElement e : State.arr(recharge, "offers")) {
            JsonObject offer = e.getAsJsonObject();
            if (offer.get("price").getAsInt() == fee) {
                return offer.get("recharge").getAsInt();
            }
        }
        return fee;
    }
}
