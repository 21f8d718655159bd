/*
 * Stand-in for the fixed-heading script the generated page names (stubs/: the original can't be
 * had here). FixedMidashi.create() keeps the first "rows" rows and "cols" columns that a table's
 * _fixedhead="rows:N; cols:M" gives in view while its scroll_div container scrolls.
 */
var FixedMidashi = (function () {
	function fix(table, box) {
		var spec = table.getAttribute("_fixedhead") || "";
		var rows = parseInt((/rows:\s*(\d+)/.exec(spec) || [0, 0])[1], 10);
		var cols = parseInt((/cols:\s*(\d+)/.exec(spec) || [0, 0])[1], 10);
		for (var r = 0; r < table.rows.length; r++) {
			var cells = table.rows[r].cells;
			for (var c = 0; c < cells.length; c++) {
				var style = cells[c].style;
				var fixedRow = r < rows;
				var fixedCol = c < cols;
				if (!fixedRow && !fixedCol) break;
				style.position = "relative";
				style.zIndex = fixedRow && fixedCol ? 3 : (fixedRow ? 2 : 1);
				style.top = fixedRow ? box.scrollTop + "px" : "";
				style.left = fixedCol ? box.scrollLeft + "px" : "";
			}
		}
	}

	function create() {
		var tables = document.querySelectorAll("table[_fixedhead]");
		for (var i = 0; i < tables.length; i++) {
			var table = tables[i];
			var box = table.parentNode;
			while (box && !(box.classList && box.classList.contains("scroll_div"))) box = box.parentNode;
			if (!box) continue;
			if (!box.fixedMidashi) {
				box.fixedMidashi = true;
				box.addEventListener("scroll", (function (t, b) {
					return function () { fix(t, b); };
				})(table, box));
			}
			fix(table, box);
		}
	}

	return {create: create};
})();
