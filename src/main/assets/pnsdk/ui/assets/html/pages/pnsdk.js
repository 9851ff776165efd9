// The bridge every page uses: PnSDKNative.Method(json) to native code, PnSDK.resolvePromise(answer) back.
var PnSDK = {
    seq: 0,
    waiting: {},
    // a bridge call that native code answers
    call: function (method, args) {
        var id = 'p' + (++PnSDK.seq);
        return new Promise(function (resolve, reject) {
            PnSDK.waiting[id] = {resolve: resolve, reject: reject};
            PnSDKNative.Method(JSON.stringify(Object.assign({method: method, promiseId: id}, args)));
        });
    },
    // a bridge call with no answer (save, notify, close, ...)
    send: function (method, args) {
        PnSDKNative.Method(JSON.stringify(Object.assign({method: method}, args)));
    },
    resolvePromise: function (answer) {
        var w = PnSDK.waiting[answer.promiseId];
        if (!w) return;
        delete PnSDK.waiting[answer.promiseId];
        if (answer.error) w.reject(answer.error); else w.resolve(answer.result);
    },
    // what each sign-in page does with the game server's /login answer: the JWT kept, the account's
    // anti-addiction status ("restricted", else none) kept for this run, the game told
    signedIn: function (r) {
        PnSDK.send('save', {key: 'jwt', value: r.jwt, persistence: true});
        PnSDK.send('save', {key: 'privateSigned', value: 'true', persistence: false});
        PnSDK.send('save', {key: 'privateAntiAStatus', value: r['aa-status'] || null, persistence: false});
        PnSDK.send('notify', {notice: 'PnSDKPassportNotification'});
    },
    // a POST to the game server named by the `server` setting of pnsdk/config.json
    server: function (path, body) {
        return PnSDK.call('params').then(function (p) {
            return fetch(JSON.parse(p.config).server + path, {method: 'POST', body: JSON.stringify(body)});
        }).then(function (r) {
            return r.ok ? r.json() : Promise.reject(r.status);
        });
    }
};
