/* What the app tells the website about itself. */
(function () {
    var FABuild = window.FABuild = window.FABuild || {};
    FABuild.isApp = true;
    FABuild.platform = 'android';
})();
