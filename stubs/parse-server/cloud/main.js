// Cloud Code functions the Android app calls with ParseCloud.callFunctionInBackground.

// PerfilFragment (superadmin only): number of app installations, shown as a Number.
// The always-true constraint makes PostgreSQL count exactly: without any constraint Parse Server
// returns the planner's estimate (pg_class.reltuples), which is 0 or -1 until ANALYZE runs.
Parse.Cloud.define('TotalDownload', async () => {
  return new Parse.Query(Parse.Installation).exists('objectId').count({ useMasterKey: true });
});

// PerfilFragment, after the profile is saved: params { email, password }.
// Sets the calling user's password. The email must be the caller's own (it is sent only
// because the app reads it after the save); the app ignores the result.
Parse.Cloud.define('updatePassword', async (request) => {
  const user = request.user;
  if (!user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Login required.');
  }
  const { email, password } = request.params;
  if (typeof password !== 'string' || password.length < 6) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'The password needs at least 6 characters.');
  }
  const ownEmail = user.get('email');
  if (email && ownEmail && String(email).toLowerCase() !== String(ownEmail).toLowerCase()) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'The email is not the caller\'s.');
  }
  user.setPassword(password);
  await user.save(null, { useMasterKey: true });
  return true;
});
