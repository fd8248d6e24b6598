// Stand-in for a mail service: instead of sending, it writes each mail to a file.
// One UTF-8 text file per mail in options.dir (default ./.data/mail), named
// <timestamp>-<n>-<recipient>.txt, holding To, Subject, a blank line and the text.
// It implements sendMail() of Parse Server's MailAdapter interface; Parse Server builds the
// password-reset and verification mails itself and hands them to sendMail().
const fs = require('fs');
const path = require('path');

module.exports = function MailFileAdapter(options = {}) {
  const dir = options.dir || path.join(__dirname, '.data', 'mail');
  let counter = 0;

  function sendMail({ to, subject, text }) {
    fs.mkdirSync(dir, { recursive: true });
    counter += 1;
    const safeTo = String(to || 'unknown').replace(/[^A-Za-z0-9@._-]/g, '_');
    const stamp = new Date().toISOString().replace(/[:.]/g, '-');
    const file = path.join(dir, `${stamp}-${counter}-${safeTo}.txt`);
    const body = `To: ${to}\nSubject: ${subject}\n\n${text}\n`;
    return fs.promises.writeFile(file, body, 'utf8');
  }

  return { sendMail };
};
