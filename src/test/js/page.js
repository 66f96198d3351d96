/*
 * A page for the tests, run as a web view would run it. The first line on stdin is JSON
 * {html, url}; each later line is a script as a JSON string, which runs in the page at once and
 * whose result is printed on one line in the form evaluateJavascript gives it (a script that throws
 * gives null). When stdin ends, the page's timers get 300 ms, then the URLs it requested with
 * XMLHttpRequest and the fields of each form it submitted are printed as JSON.
 */
const readline = require('readline');
const { JSDOM } = require('jsdom');

let window = null;
const requests = [];
const submits = [];

function open({ html, url }) {
    window = new JSDOM(html, { url, runScripts: 'outside-only', pretendToBeVisual: true }).window;
    window.XMLHttpRequest = function () {
        this.open = (method, address) => requests.push(address);
        this.send = () => {};
    };
    window.document.addEventListener('submit', (event) => {
        event.preventDefault();
        submits.push(Object.fromEntries(new window.FormData(event.target)));
    }, true);
}

function run(script) {
    try {
        const result = window.eval(script);
        return result === undefined ? 'null' : JSON.stringify(result);
    } catch (error) {
        console.error(`The page's script failed: ${error.message}\n${script}`);
        return 'null';
    }
}

readline.createInterface({ input: process.stdin })
    .on('line', (line) => {
        if (window) {
            process.stdout.write(`${JSON.stringify(run(JSON.parse(line)))}\n`);
        } else {
            open(JSON.parse(line));
        }
    })
    .on('close', () => setTimeout(() => {
        process.stdout.write(`${JSON.stringify({ requests, submits })}\n`);
        window.close();
    }, 300));
