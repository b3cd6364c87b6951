// Page side of the bridge, injected by BridgeWebView when each page finishes loading.
// Messages go to Java through WebViewJavascriptBridgeNative.send(json) and come back through
// WebViewJavascriptBridge._handleMessageFromNative(json). A page's default handler (for Java's
// send without a handler name) is registered under the empty name: registerHandler('', fn).
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var callbacks = {};
    var uniqueId = 1;

    function text(data) {
        return data == null || typeof data === 'string' ? data : JSON.stringify(data);
    }

    function post(message, responseCallback) {
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            callbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        window.WebViewJavascriptBridgeNative.send(JSON.stringify(message));
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (handlerName, handler) {
            handlers[handlerName] = handler;
        },
        callHandler: function (handlerName, data, responseCallback) {
            post({handlerName: handlerName, data: text(data)}, responseCallback);
        },
        send: function (data, responseCallback) {
            post({data: text(data)}, responseCallback);
        },
        _handleMessageFromNative: function (messageJson) {
            var message = JSON.parse(messageJson);
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) {
                    callback(message.responseData);
                }
                return;
            }
            var handler = handlers[message.handlerName || ''];
            if (handler) {
                handler(message.data, function (responseData) {
                    if (message.callbackId) {
                        post({responseId: message.callbackId, responseData: text(responseData)});
                    }
                });
            }
        }
    };
    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady');
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
})();
