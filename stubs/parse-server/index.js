// Starts the local Parse Server for Codeapp on 127.0.0.1:1337/parse (see config.js).
// package.json pins router 2.2.0 (a dependency of express): router 2.3.0 changed Layer.match,
// which parse-server 9.10.0 uses for Cloud Code's own requests; with 2.3.0 every query made in
// Cloud Code fails with "Cannot convert undefined or null to object".
const fs = require('fs');
const { ParseServer } = require('parse-server');
const config = require('./config');

const { dataDir, ...options } = config;

fs.mkdirSync(dataDir, { recursive: true });
// The files adapter stores under ./files relative to the working directory.
process.chdir(dataDir);

ParseServer.startApp(options)
  .then(() => console.log(`parse-server running on ${config.serverURL}`))
  .catch((err) => {
    console.error('parse-server failed to start:', err);
    process.exit(1);
  });
