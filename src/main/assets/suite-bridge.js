// The page's half of the suite channel. The app injects this with a fresh nonce in place of the
// placeholder below and then posts "mrtech-suite-connect:<nonce>" with the page's port.
// window.SuiteNative.request(type, fields) sends {id, type, ...fields} and settles on {id, value}
// or {id, error}; any other message reaches the page as a "suite-native-event".
(function () {
  var nonce = "__suite_nonce__", pending = {}, port = null, next = 0;
  window.addEventListener("message", function connect(event) {
    if (event.data !== "mrtech-suite-connect:" + nonce || !event.ports || !event.ports[0]) return;
    window.removeEventListener("message", connect);
    port = event.ports[0];
    port.onmessage = function (message) {
      var data;
      try { data = JSON.parse(message.data); } catch (e) { return; }
      var request = data && pending[data.id];
      if (request && ("value" in data || "error" in data)) {
        delete pending[data.id];
        if ("error" in data) request.reject(new Error(data.error)); else request.resolve(data.value);
      } else {
        window.dispatchEvent(new CustomEvent("suite-native-event", { detail: data }));
      }
    };
    window.dispatchEvent(new CustomEvent("suite-native-ready"));
  });
  window.SuiteNative = {
    request: function (type, fields) {
      if (!port) return Promise.reject(new Error("suite_channel_unavailable"));
      var id = "r" + (++next), message = Object.assign({}, fields, { id: id, type: type });
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        port.postMessage(JSON.stringify(message));
      });
    }
  };
  return "suite-bridge";
})();
