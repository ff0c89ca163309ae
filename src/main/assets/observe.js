// Reads the title shown and its HTML5 video (in the page or same-origin frames) for progress, and restores it.
// Defines window.__quietPage (the page's choices and video, shared with player-only.js and phone-controls.js), __quietVideos, __quietCapture
// and __quietRestore; logs QUIET_SAVE_PROGRESS when a video pauses or ends. Safe to run many times.
(function () {
  function text(node) { return node ? (node.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  function items(selector, read) {
    return Array.prototype.map.call(document.querySelectorAll(selector), function (node) {
      var item = read(node);
      item.node = node;
      item.label = (node.getAttribute('title') || text(node)).slice(0, 160);
      item.selected = node.classList.contains('active') || node.classList.contains('selected');
      item.available = !node.classList.contains('disabled') && !node.hasAttribute('disabled');
      return item;
    }).filter(function (item) { return /^[0-9:]{1,120}$/.test(item.value); });
  }
  function active(list) { return list.filter(function (item) { return item.selected; })[0] || null; }
  window.__quietPage = {
    text: text,
    page: function () { return location.origin + location.pathname; },
    audio: function () {
      return items('[data-translator_id]', function (node) { return {value: node.getAttribute('data-translator_id')}; });
    },
    seasons: function () {
      return items('[data-tab_id]', function (node) { return {value: node.getAttribute('data-tab_id')}; });
    },
    episodes: function () {
      return items('[data-season_id][data-episode_id]', function (node) {
        return {value: node.getAttribute('data-season_id') + ':' + node.getAttribute('data-episode_id'),
          season: +node.getAttribute('data-season_id'), episode: +node.getAttribute('data-episode_id')};
      });
    },
    active: active,
    video: function () { return window.__quietVideos()[0]; },
    // The video's text tracks as choices: '0' turns them off, 'n' shows track n.
    subtitles: function () {
      var video = window.__quietVideos()[0], tracks = video && video.textTracks, list = [];
      if (!tracks || !tracks.length) return list;
      list.push({value: '0', label: 'Off', selected: true, available: true});
      for (var i = 0; i < tracks.length; i++) {
        list.push({value: String(i + 1), label: tracks[i].label || tracks[i].language || 'Track ' + (i + 1),
          selected: tracks[i].mode === 'showing', available: true});
        if (tracks[i].mode === 'showing') list[0].selected = false;
      }
      return list;
    }
  };
  window.__quietVideos = function () {
    var found = Array.prototype.slice.call(document.querySelectorAll('video'));
    document.querySelectorAll('iframe').forEach(function (frame) {
      try { found = found.concat(Array.prototype.slice.call(frame.contentDocument.querySelectorAll('video'))); } catch (e) {}
    });
    found.forEach(function (video) {
      if (video.__quietObserved) return;
      video.__quietObserved = true;
      video.addEventListener('pause', function () { console.log('QUIET_SAVE_PROGRESS'); });
      video.addEventListener('ended', function () { console.log('QUIET_SAVE_PROGRESS'); });
    });
    return found;
  };
  window.__quietCapture = function () {
    var page = window.__quietPage, video = window.__quietVideos()[0], episode = active(page.episodes()),
        audio = active(page.audio()), meta = function (name) {
          var tag = document.querySelector('meta[property="' + name + '"]');
          return tag ? tag.getAttribute('content') || '' : '';
        };
    var duration = video && isFinite(video.duration) ? video.duration : 0;
    return {url: page.page(), title: meta('og:title') || text(document.querySelector('h1')) || document.title,
      artwork: meta('og:image'), position: video ? video.currentTime : 0, duration: duration,
      observed: !!video && duration > 0, ended: !!video && video.ended,
      season: episode ? episode.season : 0, episode: episode ? episode.episode : 0,
      audio: audio ? audio.label : '', audio_id: audio ? audio.value : ''};
  };
  // True once the page shows the saved season, episode and audio and the video stands at the saved position;
  // until then each call makes the next missing choice on the page and answers false. A saved choice that the
  // page lacks or marks unavailable is passed over.
  window.__quietRestore = function (saved) {
    var page = window.__quietPage, choose = function (list, value) {
      var chosen = active(list), wanted = list.filter(function (item) { return item.value === value; })[0];
      if (!wanted || !wanted.available || (chosen && chosen.value === value)) return true;
      if (!wanted.node.__quietClicked || Date.now() - wanted.node.__quietClicked > 3000) {
        wanted.node.__quietClicked = Date.now();
        wanted.node.click();
      }
      return false;
    };
    if (saved.audio_id && !choose(page.audio(), String(saved.audio_id))) return false;
    if (saved.season > 0 && !choose(page.seasons(), String(saved.season))) return false;
    if (saved.episode > 0 && !choose(page.episodes(), saved.season + ':' + saved.episode)) return false;
    var video = window.__quietVideos()[0], position = +saved.position || 0;
    if (!position) return true;
    if (!video || !isFinite(video.duration) || !(video.duration > 0)) return false;
    var target = Math.min(position, Math.max(0, video.duration - 1));
    if (Math.abs(video.currentTime - target) <= 2) return true;
    video.currentTime = target;
    return false;
  };
  window.__quietVideos();
})();
