/*
 * Stand-in for the table script the generated page names (stubs/: the original can't be had
 * here). Table.filter(control) hides the body rows whose cells don't match the filter row's
 * controls (a select matches its value exactly, a text input by containment, "" matches all);
 * in a "table-autosort" table a click on a "table-sortable:default|numeric|date" heading sorts the
 * body rows by that column, a second click reverses them.
 */
var Table = (function () {
	function tableOf(el) {
		while (el && el.tagName !== "TABLE") el = el.parentNode;
		return el;
	}

	function cellText(row, col) {
		var cell = row.cells[col];
		return cell ? cell.textContent : "";
	}

	function bodyRows(table) {
		var rows = [];
		for (var i = 0; i < table.tBodies.length; i++) {
			rows = rows.concat(Array.prototype.slice.call(table.tBodies[i].rows));
		}
		return rows;
	}

	function filter(control) {
		var table = tableOf(control);
		var filters = [];
		var controls = table.tHead.querySelectorAll("select, input");
		for (var i = 0; i < controls.length; i++) {
			var value = controls[i].value;
			if (value !== "") {
				filters.push({col: controls[i].parentNode.cellIndex, value: value,
					exact: controls[i].tagName === "SELECT"});
			}
		}
		bodyRows(table).forEach(function (row) {
			var show = filters.every(function (f) {
				var text = cellText(row, f.col);
				return f.exact ? text === f.value : text.toLowerCase().indexOf(f.value.toLowerCase()) >= 0;
			});
			row.style.display = show ? "" : "none";
		});
	}

	function sortKey(text, type) {
		if (type === "numeric") {
			var n = parseFloat(text.replace(/,/g, ""));
			return isNaN(n) ? -Infinity : n;
		}
		if (type === "date") {
			var d = Date.parse(text.replace(/-/g, "/"));
			return isNaN(d) ? -Infinity : d;
		}
		return text;
	}

	function sort(th, type) {
		var table = tableOf(th);
		var col = th.cellIndex;
		var descending = th.getAttribute("data-sorted") === "asc";
		var rows = bodyRows(table).map(function (row) {
			return {row: row, key: sortKey(cellText(row, col), type)};
		});
		rows.sort(function (a, b) {
			var c = (typeof a.key === "string") ? a.key.localeCompare(b.key) : a.key - b.key;
			return descending ? -c : c;
		});
		var headings = th.parentNode.cells;
		for (var i = 0; i < headings.length; i++) headings[i].removeAttribute("data-sorted");
		th.setAttribute("data-sorted", descending ? "desc" : "asc");
		var body = table.tBodies[0];
		rows.forEach(function (r) { body.appendChild(r.row); });
	}

	function init() {
		var headings = document.querySelectorAll("table.table-autosort th");
		for (var i = 0; i < headings.length; i++) {
			var match = /table-sortable:(\w+)/.exec(headings[i].className);
			if (match) {
				headings[i].addEventListener("click", (function (th, type) {
					return function () { sort(th, type); };
				})(headings[i], match[1]));
			}
		}
	}

	document.addEventListener("DOMContentLoaded", init);

	return {filter: filter};
})();
