// The health plugin's page part: JVM figures and the stats of every provider, from the health controller.
(function () {
    function load(path, show) {
        var req = new XMLHttpRequest();
        req.onload = function () { show(JSON.parse(req.responseText)); };
        req.open("GET", path);
        req.send();
    }

    function render() {
        var box = document.getElementById("insight-health") || document.body.appendChild(document.createElement("pre"));
        load("services/plugins/health/rtProperties", function (rt) {
            var lines = [];
            for (var name in rt) { lines.push(name + " = " + rt[name]); }
            load("services/plugins/health/properties", function (props) {
                props.items.forEach(function (item) { lines.push(item.id + " = " + item.value); });
                box.textContent = lines.join("\n");
            });
        });
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", render);
    } else {
        render();
    }
})();
