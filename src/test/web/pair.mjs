// WebTest's browser: node src/test/web/pair.mjs <page url> <message>. Opens the phone's page in
// Debian's headless Chromium, prints "QR <url>" once the page shows the pairing QR, and after the
// phone approves, sends the message and prints "REPLY <text>" when the reply has streamed in.
import { chromium } from 'playwright-core';

const [url, message] = process.argv.slice(2);
const browser = await chromium.launch({
  executablePath: '/usr/bin/chromium',
  args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
    '--disable-component-update', '--disable-sync'],
});
try {
  const page = await browser.newPage();
  page.on('console', (entry) => console.log(`PAGE ${entry.text()}`));
  await page.goto(url);
  await page.waitForFunction(() => document.getElementById('qr').naturalWidth > 0 && !document.getElementById('pairing').hidden);
  console.log(`QR ${new URL(await page.getAttribute('#qr', 'src'), url)}`);
  await page.locator('#chat').waitFor({ state: 'visible', timeout: 60_000 });
  await page.fill('#text', message);
  await page.click('#composer button');
  await page.waitForFunction(
    () => document.querySelector('.message.assistant')?.textContent && document.getElementById('generating').hidden,
    null, { timeout: 60_000 });
  console.log(`REPLY ${await page.locator('.message.assistant').last().textContent()}`);
} finally {
  await browser.close();
}
