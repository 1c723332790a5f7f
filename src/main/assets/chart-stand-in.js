// Stand-in for the charting library's pages (index.html, new_chart/index.html, trade.html), which
// can't be had. It takes the calls ChartFragment evaluates, shows the symbol from the query and the
// quotes the app pushes, and calls back through the "Android" bridge.
var q = {};
location.search.substring(1).split('&').forEach(function (kv) {
  var i = kv.indexOf('=');
  if (i > 0) q[kv.substring(0, i)] = decodeURIComponent(kv.substring(i + 1));
});
var dark = q.theme === 'Dark' || q.chart_color === '2';
document.body.className = dark ? 'dark' : '';
document.getElementById('symbol').textContent = q.symbol || '';
document.getElementById('info').textContent =
  [q.chart_symbol, q.symbol_data, q.time && ('interval ' + q.time)].filter(Boolean).join('  ');
var ticks = [], studies = [];

// One pushed quote: "(chartId:price,price-0.01,epoch seconds,up 0|1,volume,quantity)".
function onMessagechart(msg) {
  var m = /^\((.*):([^:]*)\)$/.exec(msg);
  if (!m) return;
  var f = m[2].split(',');
  ticks.push({price: parseFloat(f[0]), time: new Date(f[2] * 1000), up: f[3] === '1', volume: f[4], qty: f[5]});
  if (ticks.length > 200) ticks.shift();
  draw();
}

// The part of the charting widget's API the app calls.
var widget = {
  chart: function () {
    return {
      removeAllStudies: function () { studies = []; draw(); },
      createStudy: function (name) { studies.push(name); draw(); }
    };
  }
};

function draw() {
  var last = ticks[ticks.length - 1];
  document.getElementById('studies').textContent = studies.length ? 'Studies: ' + studies.join(', ') : '';
  var rows = ticks.slice(-8).reverse().map(function (t) {
    return '<tr class="' + (t.up ? 'up' : 'down') + '"><td>' + t.time.toLocaleTimeString() + '</td><td>' + t.price.toFixed(2) +
      '</td><td>' + t.volume + '</td><td>' + t.qty + '</td></tr>';
  });
  document.getElementById('quotes').innerHTML = rows.join('');
  document.getElementById('ltp').textContent = last ? last.price.toFixed(2) : 'Waiting for quotes';
  var c = document.getElementById('chart'), g = c.getContext('2d');
  c.width = c.clientWidth;
  g.clearRect(0, 0, c.width, c.height);
  if (ticks.length < 2) return;
  var lo = Math.min.apply(null, ticks.map(function (t) { return t.price; }));
  var hi = Math.max.apply(null, ticks.map(function (t) { return t.price; }));
  g.strokeStyle = dark ? '#4fc3f7' : '#1565c0';
  g.beginPath();
  ticks.forEach(function (t, i) {
    var x = i * c.width / (ticks.length - 1), y = c.height - 4 - (hi === lo ? 0.5 : (t.price - lo) / (hi - lo)) * (c.height - 8);
    if (i) g.lineTo(x, y); else g.moveTo(x, y);
  });
  g.stroke();
}

document.getElementById('back').onclick = function () {
  if (window.Android) Android.goBack();
};
draw();
