/*
 * Lets a WebView page call methods of a Java object. On Android releases starting with "2.3" it
 * sets legacyMode instead of calling addJavascriptInterface, then emulates the interface: after
 * each page load a script defines a JS object whose stubs send the method name and arguments as
 * JSON through prompt(), prefixed with promptName. JsPromptClient catches those prompts, picks a
 * public method by name and argument count, converts the arguments, invokes it and answers the
 * prompt with {"result": ...}. In either mode android_init() is called after each page finishes.
 */
package app.util;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Read at event time by both inner clients through their enclosing instance.
     */
    public boolean legacyMode = false;

    public static boolean isLegacyMode(JsBridge bridge) {
        return bridge.legacyMode;
    }

    public void attachBridge(WebView webView, Object javascriptInterface, String interfaceName, String promptName) {
        // Matches any release beginning "2.3", such as "2.3.6".
        if (Build.VERSION.RELEASE.startsWith("2.3")) {
            legacyMode = true;
        } else {
            webView.addJavascriptInterface(javascriptInterface, interfaceName);
        }

        // Both clients are installed in every mode; outside legacy mode they do nothing extra
        // beyond calling android_init().
        webView.setWebViewClient(new JsWebViewClient(javascriptInterface, interfaceName, promptName));
        webView.setWebChromeClient(new JsPromptClient(javascriptInterface, promptName));
    }

    public class JsPromptClient extends WebChromeClient {

        public Object target;
        public String interfaceName;

        public JsPromptClient(Object javascriptInterface, String interfacePrefix) {
            this.target = javascriptInterface;
            this.interfaceName = interfacePrefix;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Returning false leaves the prompt to the WebView's default handling.
            if (!isLegacyMode(JsBridge.this)) {
                return false;
            }

            // Prompts without the prefix pass through unchanged.
            if (TextUtils.isEmpty(message) || !message.startsWith(interfaceName)) {
                return false;
            }

            try {
                // What follows the prefix must be a JSON object with "name" and "args".
                String json = message.substring(interfaceName.length());
                JSONObject object = new JSONObject(json);
                String methodName = object.getString("name");

                Method[] methods = target.getClass().getMethods();
                JSONArray ja = object.getJSONArray("args");
                for (Method method : methods) {
                    // Overloads are matched by name and argument count; the first whose arguments
                    // all convert is invoked, in the unspecified order of getMethods().
                    if (method.getName().equals(methodName) && method.getParameterTypes().length == ja.length()) {
                        Class<?>[] types = method.getParameterTypes();

                        Object[] args = new Object[ja.length()];
                        try {
                            for (int i = 0; i < ja.length(); i++) {
                                args[i] = convertArg(types[i], ja.get(i));
                            }
                        } catch (NumberFormatException e) {
                            // Example: "abc" for an int parameter throws here, so the next
                            // overload with the same name and count is tried.
                            continue;
                        }

                        Object res = method.invoke(target, args);
                        JSONObject resultJson = new JSONObject();
                        // A null result removes the key, so the page receives "{}".
                        resultJson.put("result", res);

                        result.confirm(resultJson.toString());

                        return true;
                    }
                }

                // No matching method: cancel makes prompt() return null in the page.
                result.cancel();
                return true;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | JSONException e) {
                e.printStackTrace();
                result.cancel();
                return true;
            }
        }

        private Object convertArg(Class<?> type, Object value) {
            // The script sends every argument as a string: "42" for an int gives 42, "yes" for a
            // boolean gives false, and other parameter types get the value unchanged.
            String s = String.valueOf(value);
            if (type == int.class || type == Integer.class) return Integer.valueOf(s);
            if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
            return value;
        }
    }

    public class JsWebViewClient extends WebViewClient {

        public Object target;
        public String interfaceName;
        public String promptName;

        public JsWebViewClient(Object javascriptInterface, String interfaceName, String promptName) {
            super();
            this.target = javascriptInterface;
            this.interfaceName = interfaceName;
            this.promptName = promptName;
        }

        public String buildInjectedScript() {
            StringBuilder js = new StringBuilder();

            if (!isLegacyMode(JsBridge.this)) {
                return js.toString();
            }

            // Defines a global object named interfaceName whose helper prompts with promptName
            // plus JSON and returns the result field of the parsed answer.
            js.append("var ").append(interfaceName).append(" = {");
            js.append(
                    "   _gbFix: function(fxname, xargs) {" +
                    "    var args = new Array();" +
                    "    for (var i = 0; i < xargs.length; i++) {" +
                    "      args.push(xargs[i].toString());" +
                    "    };" +
                    "    var data = { name: fxname, len: args.length, args: args };" +
                    "    var json = JSON.stringify(data);" +
                    "    var res = prompt('").append(promptName).append("' + json);" +
                    "    return JSON.parse(res)['result'];" +
                    "  }" +
            "};");

            // One stub per public method, including those inherited from Object; overloads of one
            // name write the same stub again.
            Method[] methods = target.getClass().getMethods();
            for (Method method : methods) {
                js.append(interfaceName).append(".").append(method.getName()).append(" = function() { return this._gbFix('").append(method.getName()).append("', arguments); };");
            }

            return js.toString();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The script is injected on every page finish, before android_init runs.
            if (isLegacyMode(JsBridge.this)) {
                view.loadUrl(new StringBuilder().append("javascript: ").append(buildInjectedScript()).toString());
            }

            view.loadUrl("javascript: android_init();");
        }

    }
}
