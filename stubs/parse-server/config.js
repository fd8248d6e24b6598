// Parse Server options for the local Codeapp backend (used by index.js).
// Every value can be overridden by an environment variable of the same role.
const path = require('path');

const port = Number(process.env.PARSE_PORT || 1337);
const dataDir = process.env.PARSE_DATA_DIR || path.join(__dirname, '.data');
const serverURL = process.env.PARSE_SERVER_URL || `http://127.0.0.1:${port}/parse`;

module.exports = {
  dataDir,
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  appId: 'codeapp',
  masterKey: 'codeappMasterKey',
  clientKey: 'codeappClientKey',
  appName: 'Codeapp',
  serverURL,
  publicServerURL: serverURL,
  databaseURI:
    process.env.PARSE_DATABASE_URI ||
    `postgres://parse:parse@127.0.0.1:${process.env.PGPORT || 5433}/parse`,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  // New users are readable by everyone: the app reads other users (a booker's photo and push
  // id, the admins' push ids).
  enforcePrivateUsers: false,
  // The profile sets a new password through Cloud Code (updatePassword), which cannot hand the
  // app a new session: the app's session has to outlive the change.
  revokeSessionOnPasswordReset: false,
  // The master key is only accepted from this machine.
  masterKeyIps: ['127.0.0.1', '::1'],
  // Files go to <dataDir>/files/codeapp (the adapter writes relative to the cwd, which index.js
  // sets to dataDir).
  filesAdapter: {
    module: '@parse/fs-files-adapter',
    options: { filesSubDirectory: 'codeapp' },
  },
  // Each mail becomes a text file in <dataDir>/mail (see mail-adapter.js).
  emailAdapter: {
    module: path.join(__dirname, 'mail-adapter.js'),
    options: { dir: path.join(dataDir, 'mail') },
  },
  verifyUserEmails: false,
  preventLoginWithUnverifiedEmail: false,
};
