/* The login layer: finds the login form and fills, submits and listens to it. */
(function () {
    var FABuild = window.FABuild = window.FABuild || {};
    var internal = FABuild.internal = FABuild.internal || {};
    var found = null;

    function setValue(element, value) {
        element.value = value;
        element.dispatchEvent(new Event('input', { bubbles: true }));
        element.dispatchEvent(new Event('change', { bubbles: true }));
    }

    /* A search that finds nothing keeps the form found before, which the scripts that follow it
       on the page still fill and submit. */
    internal.findLoginElements = function () {
        var password = document.querySelector('input[type="password"]');
        if (!password || !password.form) return false;
        var form = password.form;
        found = {
            form: form,
            password: password,
            login: form.querySelector('input[type="email"], input[type="text"], input:not([type])'),
            submit: form.querySelector('[type="submit"], button:not([type])')
        };
        return true;
    };

    internal.findLoginElementsFromSelectors = function (form, submit, login, password) {
        var formElement = document.querySelector(form);
        var passwordElement = formElement && formElement.querySelector(password);
        var loginElement = formElement && login ? formElement.querySelector(login) : null;
        if (!passwordElement || (login && !loginElement)) return false;
        found = {
            form: formElement,
            password: passwordElement,
            login: loginElement,
            submit: submit ? formElement.querySelector(submit) : null
        };
        return true;
    };

    internal.fillUsernameInLoginForm = function (username) {
        if (found && found.login) setValue(found.login, username);
    };

    internal.fillPasswordInLoginForm = function (password) {
        if (found) setValue(found.password, password);
    };

    internal.submitLoginForm = function () {
        if (!found) return;
        if (found.submit) {
            found.submit.click();
        } else if (found.form.requestSubmit) {
            found.form.requestSubmit();
        } else {
            found.form.submit();
        }
    };

    /* The credentials the user submits go to the app, which keeps them once the login succeeds. */
    internal.addLoginSubmitListener = function () {
        if (!found || found.form.faSubmitListener) return;
        var elements = found;
        elements.form.faSubmitListener = true;
        elements.form.addEventListener('submit', function () {
            var request = new XMLHttpRequest();
            request.open('GET', 'https://fabuild.internal/credentials?username=' +
                encodeURIComponent(elements.login ? elements.login.value : '') +
                '&password=' + encodeURIComponent(elements.password.value), false);
            try {
                request.send();
            } catch (e) {
            }
        });
    };
})();
