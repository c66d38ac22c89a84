package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Mode;
import backend.HttpFront.Reply;

/**
 * Plain web pages: the help page (from the seed) and the H5 book city (seed bookcity), whose buy
 * buttons pay through the app's JsBridge. (The payment order server is in MoneyApi.)
 */
final class WebApi {
    private WebApi() {
    }

    static void register(HttpFront http, State st) {
        http.add(BackendServer.HELP_PORT, "/smart/help/rs-2.0/help.htm", Mode.GET, c -> help(st));
        http.add(BackendServer.MANAGE_PORT, "/h5/bookcity.html", Mode.GET, c -> bookCity(st));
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

    /** Each book's button hands JsBridge.doAction its order: WeChat pay, the fee in fen, the callback. */
    private static Object bookCity(State st) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>书城</title>"
                + "<script>function onPaid(code){document.getElementById('result').innerText="
                + "code==0?'购买成功':'未购买';}</script></head><body><h1>书城</h1>");
        for (JsonElement e : State.arr(st.seed, "bookcity")) {
            JsonObject book = e.getAsJsonObject();
            JsonObject order = new JsonObject();
            order.addProperty("payName", book.get("book").getAsString());
            order.addProperty("fee", book.get("fee").getAsString());
            order.addProperty("feeid", book.get("feeid").getAsString());
            order.addProperty("expand", "book=" + book.get("feeid").getAsString());
            JsonObject action = new JsonObject();
            action.addProperty("a", "wapWxPay");
            action.addProperty("callback", "onPaid");
            action.addProperty("orderinfo", order.toString());
            html.append("<p>").append(escape(book.get("book").getAsString())).append(" ")
                    .append(book.get("fee").getAsInt() / 100.0).append("元 <button onclick='JsBridge.doAction(")
                    .append(action.toString().replace("'", "&#39;")).append(")'>购买</button></p>");
        }
        html.append("<p id=\"result\"></p></body></html>");
        return Reply.text(200, "text/html; charset=UTF-8", html.toString());
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
