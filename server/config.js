// parse-server settings for the local server the bridges' tests and example game use.
module.exports = {
  appId: 'bridges-app',
  clientKey: 'bridges-client',
  masterKey: 'bridges-master',
  databaseURI: 'postgres://postgres@localhost:54329/parse',
  serverURL: 'http://localhost:1337/parse',
  mountPath: '/parse',
  port: 1337,
  enforcePrivateUsers: false,
  filesAdapter: '@parse/fs-files-adapter',
  // Server side of the Facebook stand-in (stubs/com/facebook): its sessions are taken as valid.
  auth: { facebook: { module: { validateAuthData: () => Promise.resolve(), validateAppId: () => Promise.resolve() } } },
};
