// window.ralrelor.autofill(username, password): fills each password field and the text field
// before it. Mini-app pages get this alone; browser pages get it with ralrelor.js.
(function () {
    var ralrelor = window.ralrelor = window.ralrelor || {};

    function fill(input, value) {
        input.value = value;
        input.dispatchEvent(new Event('input', {bubbles: true}));
        input.dispatchEvent(new Event('change', {bubbles: true}));
    }

    ralrelor.autofill = function (username, password) {
        var fields = document.querySelectorAll('input[type=password]');
        for (var i = 0; i < fields.length; i++) {
            var user = null;
            var inputs = (fields[i].form || document).querySelectorAll(
                'input[type=text],input[type=email],input[type=tel],input:not([type])');
            for (var j = 0; j < inputs.length; j++) {
                if (inputs[j].compareDocumentPosition(fields[i]) & Node.DOCUMENT_POSITION_FOLLOWING) {
                    user = inputs[j];
                }
            }
            if (user) {
                fill(user, username);
            }
            fill(fields[i], password);
        }
    };
})();
