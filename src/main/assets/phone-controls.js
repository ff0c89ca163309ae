// What the phone remote shows of the player, and its seek and choices. Uses window.__quietPage (observe.js).
// Defines __quietPhoneControls, __quietSeek, __quietSelectControl and __quietAudioSwitchStatus.
(function () {
  var page = window.__quietPage;
  if (!page) return;
  var video = page.video;
  function choices(list) {
    return list.map(function (item) { return {value: item.value, label: item.label, selected: item.selected, available: item.available}; });
  }
  function quality() {
    var select = document.querySelector('select[name*="quality" i], select[aria-label*="quality" i]');
    return select ? Array.prototype.map.call(select.options, function (option, index) {
      return {value: String(index), label: option.text, selected: option.selected, available: !option.disabled};
    }) : [];
  }
  // Names the film, episode and audio shown: a seek for another one is refused.
  function session() {
    var episode = page.active(page.episodes()), audio = page.active(page.audio());
    return page.page() + '#' + (episode ? episode.value : '0:0') + '#' + (audio ? audio.value : '');
  }
  window.__quietPhoneControls = function () {
    var current = video(), episodes = page.episodes(), season = page.active(page.seasons());
    if (season) episodes = episodes.filter(function (item) { return String(item.season) === season.value; });
    return JSON.stringify({page: page.page(), title: window.__quietCapture ? window.__quietCapture().title : document.title,
      session: session(), position: current ? current.currentTime : 0,
      duration: current && isFinite(current.duration) ? current.duration : 0, playing: !!current && !current.paused && !current.ended,
      audio: choices(page.audio()), season: choices(page.seasons()), episode: choices(episodes),
      quality: quality(), subtitle: page.subtitles()});
  };
  window.__quietSeek = function (value, relative, expectedPage, expectedSession) {
    var current = video();
    if (page.page() !== expectedPage || session() !== expectedSession || !current || !isFinite(current.duration)) return false;
    var target = Math.max(0, Math.min(current.duration - 1, relative ? current.currentTime + value : value));
    current.currentTime = target;
    return Math.abs(current.currentTime - target) <= 0.5;
  };
  window.__quietSelectControl = function (group, value, expectedPage) {
    if (page.page() !== expectedPage) return false;
    if (group === 'quality') {
      var select = document.querySelector('select[name*="quality" i], select[aria-label*="quality" i]');
      if (!select || !select.options[+value]) return false;
      select.selectedIndex = +value;
      select.dispatchEvent(new Event('change', {bubbles: true}));
      return true;
    }
    if (group === 'subtitle') {
      var tracks = (video() || {}).textTracks;
      if (!tracks || +value > tracks.length) return false;
      for (var i = 0; i < tracks.length; i++) tracks[i].mode = i + 1 === +value ? 'showing' : 'disabled';
      return true;
    }
    var list = group === 'audio' ? page.audio() : group === 'season' ? page.seasons() : group === 'episode' ? page.episodes() : [];
    var chosen = list.filter(function (item) { return item.value === value && item.available; })[0];
    if (!chosen) return false;
    if (group === 'audio') window.__quietAudioSwitch = {phase: 'switching', to: value, started: Date.now()};
    chosen.node.click();
    return true;
  };
  // An audio change: 'switching' until the page shows the new track, 'play' while its video waits for Play,
  // 'done' once it plays, 'error' after 25 s.
  window.__quietAudioSwitchStatus = function () {
    var change = window.__quietAudioSwitch;
    if (!change || change.phase === 'done' || change.phase === 'error') return change || {phase: 'done'};
    var audio = page.active(page.audio()), current = video();
    if (Date.now() - change.started > 25000) change.phase = 'error';
    else if (audio && audio.value === change.to && current && current.readyState > 0) change.phase = current.paused ? 'play' : 'done';
    return change;
  };
})();
