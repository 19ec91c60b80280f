const mode = "floorAdjusted";
// Floor-adjusted algorithm: tries the ad units of adUnitEcpmMap from the highest eCPM down, one per
// request, starting again from the top after a fill or after the list ran out (a sentinel row).

function getAdUnits() {
    return JSON.stringify({ floorAdUnits: ["inter_high", "inter_mid", "inter_low"] });
}

function decide(paramsJson) {
    var params = JSON.parse(paramsJson);
    var map = params.adUnitEcpmMap || {};
    var keys = Object.keys(map).sort(function (a, b) { return map[b] - map[a]; });
    var session = (params.requestHistory || {})[String(params.sessionNumber)] || [];
    var tried = 0;
    for (var i = session.length - 1; i >= 0; i--) {
        var row = session[i];
        if (row.request === null || (row.response !== null && row.response.filled)) break;
        tried++;
    }
    if (tried >= keys.length) return "";
    var key = keys[tried];
    return JSON.stringify({ adUnit: key, calculatedCPM: map[key], adUnitCPM: map[key] });
}
