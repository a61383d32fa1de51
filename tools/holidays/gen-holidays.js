// gen-holidays.js — writes the app's assets/holidaylist.json to stdout:
// Japanese national holidays (incl. 振替休日 / 国民の休日) 1970-2037 from @holiday-jp/holiday_jp.
// Dates are read from the package's "YYYY-MM-DD" keys, so the result does not depend on the TZ.
// Usage: npm install && node gen-holidays.js > ../../src/main/assets/holidaylist.json
const { holidays } = require('@holiday-jp/holiday_jp');

const rows = Object.keys(holidays).sort()
  .map(date => { const [y, m, d] = date.split('-').map(Number); return { Name: holidays[date].name, Year: y, Month: m, Day: d }; })
  .filter(r => r.Year >= 1970 && r.Year <= 2037);

// Compact JSON, one row per line.
process.stdout.write('{"HolidayList":{"Holiday":{"Row":[\n' +
  rows.map(r => JSON.stringify(r)).join(',\n') + '\n]}}}\n');
