// Sends the page's buttons and keeps title, artist and artwork current from the server's counters.
var seen = {};

function send(button) {
	fetch('/?button=' + button);
}

function follow(counter, update) {
	fetch('/' + counter).then(function (r) { return r.text(); }).then(function (n) {
		if (seen[counter] !== n) {
			seen[counter] = n;
			update(n);
		}
	});
}

function showText(id, path) {
	fetch(path).then(function (r) { return r.text(); }).then(function (text) {
		document.getElementById(id).textContent = text;
	});
}

setInterval(function () {
	follow('newtitlenumcheck', function () { showText('track', '/track'); });
	follow('newartistnumcheck', function () { showText('artist', '/artist'); });
	follow('newimgnumcheck', function (n) { document.getElementById('artwork').src = '/artwork.jpg?' + n; });
}, 1000);
