const mode = "dynamic";
// Dynamic algorithm: one ad unit without a floor plus two floor units; each floor starts at its
// base and goes up 10% after a fill and down 20% after a no-fill of that unit in this session.

var BASE_FLOORS = { "dyn_floor_high": 8.0, "dyn_floor_low": 3.0 };

function getAdUnits() {
    return JSON.stringify({ floorAdUnits: Object.keys(BASE_FLOORS), noFloorAdUnit: "dyn_no_floor" });
}

function decide(paramsJson) {
    var params = JSON.parse(paramsJson);
    var floor = BASE_FLOORS[params.adUnitKey];
    if (floor === undefined) return "";
    var session = (params.requestHistory || {})[String(params.sessionNumber)] || [];
    for (var i = 0; i < session.length; i++) {
        var response = session[i].response;
        if (response !== null) floor = response.filled ? floor * 1.1 : floor * 0.8;
    }
    return JSON.stringify({ adUnitCPM: Math.round(floor * 100) / 100 });
}
