// Reduces a title page to its player: the rest hidden, the player filling the view, with a bar of Quiet TV
// controls under it (Play, Fullscreen, and Audio, Subtitles and Film Series where the page offers them).
// Completes true once the player is there and laid out, false before. Safe to run many times.
(function () {
  var page = window.__quietPage;
  var player = document.querySelector('#player, #cdnplayer-container, #cdnplayer, .b-player');
  if (!player) { var video = document.querySelector('video'); player = video && video.parentElement; }
  if (!page || !player || !document.body) return false;
  if (!document.getElementById('quiet-player-style')) {
    var style = document.createElement('style');
    style.id = 'quiet-player-style';
    style.textContent = '.quiet-hidden{display:none!important}html,body{background:#000!important;overflow:hidden!important}'
      + '.quiet-player{position:fixed!important;left:0!important;top:0!important;width:100vw!important;'
      + 'height:calc(100vh - 64px)!important;margin:0!important;z-index:2147483000!important;background:#000}'
      + '#quiet-controls{position:fixed;left:0;right:0;bottom:0;height:64px;display:flex;gap:12px;align-items:center;'
      + 'justify-content:center;background:#0b1118;z-index:2147483001;font:18px sans-serif}'
      + '#quiet-controls button{min-width:140px;height:44px;border-radius:12px;border:1px solid #6f7b88;'
      + 'background:#1c2733;color:#edf3fc;font:inherit}#quiet-controls button:focus{background:#30445e;border-color:#c8ddfa}';
    document.head.appendChild(style);
  }
  player.classList.add('quiet-player');
  for (var keep = player; keep && keep !== document.body; keep = keep.parentElement)
    Array.prototype.forEach.call(keep.parentElement.children, function (node) {
      if (node !== keep && node.id !== 'quiet-controls' && node.tagName !== 'SCRIPT' && node.tagName !== 'STYLE')
        node.classList.add('quiet-hidden');
    });
  var bar = document.getElementById('quiet-controls');
  if (!bar) {
    bar = document.createElement('div');
    bar.id = 'quiet-controls';
    document.body.appendChild(bar);
  }
  function button(id, label, action) {
    if (document.getElementById(id)) return;
    var control = document.createElement('button');
    control.id = id;
    control.textContent = label;
    control.addEventListener('click', action);
    bar.appendChild(control);
  }
  var video = page.video;
  button('quiet-play-button', 'Play / Pause', function () {
    var current = video();
    if (!current) { console.log('QUIET_PLAY_UNAVAILABLE'); return; }
    if (current.paused) { var started = current.play(); if (started && started.catch) started.catch(function () { console.log('QUIET_PLAY_UNAVAILABLE'); }); }
    else current.pause();
  });
  button('quiet-fullscreen-button', 'Fullscreen', function () {
    var target = video() || player;
    (target.requestFullscreen || target.webkitRequestFullscreen || function () {}).call(target);
  });
  if (page.audio().length > 1) button('quiet-audio-button', 'Audio', function () {
    console.log('QUIET_AUDIO_CHOICES:' + JSON.stringify(page.audio().map(function (item) {
      return {label: item.label, selected: item.selected, available: item.available};
    })));
  });
  if (page.subtitles().length) button('quiet-subtitle-button', 'Subtitles', function () {
    console.log('QUIET_PLAYER_CHOICES:' + JSON.stringify({group: 'subtitle', page: page.page(), choices: page.subtitles()}));
  });
  if (document.querySelector('[class*="partcontent"] a[href]')) button('quiet-series-button', 'Film Series', function () {
    console.log('QUIET_FILM_SERIES');
  });
  window.__quietChooseAudio = function (index) {
    var choice = page.audio()[index];
    if (choice && choice.available) choice.node.click();
  };
  var box = player.getBoundingClientRect();
  return box.width > 0 && box.height > 0;
})()
