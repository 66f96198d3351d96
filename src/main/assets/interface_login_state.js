/* The default login-state check: a login form means logged out (an error shown in it means the
   login failed), a logout link means logged in. A logged-out page counts after three reads in a
   row; until then the previous state stands. */
(function () {
    var FABuild = window.FABuild = window.FABuild || {};
    var internal = FABuild.internal = FABuild.internal || {};
    var login = internal.login = internal.login || {};

    function currentState() {
        var password = document.querySelector('input[type="password"]');
        if (password) {
            var error = (password.form || document).querySelector('.error, .alert-danger, [role="alert"]');
            return error && error.textContent.trim() ? 'loginError' : 'isNotLoggedIn';
        }
        return document.querySelector('a[href*="logout"], [data-logout]') ? 'isLoggedIn' : 'unknown';
    }

    login.genericLoginState = function () {
        var state = currentState();
        if (state === 'isNotLoggedIn') {
            window.NotLoggedInStateCount = (window.NotLoggedInStateCount || 0) + 1;
            if (window.NotLoggedInStateCount < 3) state = window.PreviousLoginState || 'unknown';
        } else {
            window.NotLoggedInStateCount = 0;
        }
        if (state !== 'unknown') window.PreviousLoginState = state;
        return state;
    };
})();
