// Reads the website's own menus and a title page's film-series list.
// Completes with a JSON string: {genres, collections, series, seriesTitle}; absent parts are empty (seriesTitle left out).
(function () {
  function text(node) { return node ? (node.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  function address(href) {
    try {
      var url = new URL(href, location.href);
      return url.protocol === 'https:' && url.hostname === location.hostname ? url.origin + url.pathname : '';
    } catch (e) { return ''; }
  }
  function links(selector, pattern, kind) {
    var found = [], seen = {};
    document.querySelectorAll(selector).forEach(function (link) {
      var url = address(link.getAttribute('href')), title = text(link);
      if (!url || !title || seen[url] || !pattern.test(new URL(url).pathname)) return;
      seen[url] = true;
      found.push({title: title.slice(0, 120), url: url, kind: kind}); // JSON leaves an undefined kind out
    });
    return found;
  }
  var genres = links('nav a[href], [class*="topnav"] a[href], [class*="menu"] a[href]',
      /^\/(films|series|cartoons|animation)\/[a-z-]+\/$/);
  var collections = links('a[href*="/collections/"]', /^\/collections\/\d+[^/]*\/?$/, 'collection');
  var series = [], list = document.querySelector('[class*="partcontent"]');
  if (list) list.querySelectorAll('[class*="partcontent_item"], li').forEach(function (row) {
    var link = row.querySelector('a[href]'), url = link ? address(link.getAttribute('href')) : '';
    if (!url || series.some(function (item) { return item.url === url; })) return;
    var image = row.querySelector('img'), details = [];
    row.querySelectorAll('[class*="year"], [class*="rating"]').forEach(function (part) { if (text(part)) details.push(text(part)); });
    series.push({title: text(row.querySelector('[class*="title"]')) || text(link), url: url,
      kind: url.indexOf('/series/') >= 0 ? 'series' : 'movie', detail: details.join(' · '),
      artwork: image ? (image.currentSrc || image.src || image.getAttribute('data-src') || '') : ''});
  });
  var heading = list ? (list.querySelector('h2, h3, [class*="partcontent_title"]') || list.previousElementSibling) : null;
  // Without a heading seriesTitle is undefined, which JSON leaves out, so the app names the list itself.
  return JSON.stringify({genres: genres, collections: collections, series: series, seriesTitle: text(heading) || undefined});
})()
