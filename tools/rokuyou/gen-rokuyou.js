// gen-rokuyou.js — writes the app's raw/rokuyou_index to stdout.
// One ASCII digit per JST day from 1970-01-01 (index 0) to 2037-12-31, no newline.
// Digit d is the index into TBL_ROKUYOU = {先勝, 友引, 先負, 仏滅, 大安, 赤口}.
//
// Old Japanese lunisolar calendar (旧暦), days counted in JST (UTC+9):
//  - a month starts on the JST day of the new moon (Meeus ch.49, astronomia/moonphase);
//  - 中気 = apparent solar longitude at a multiple of 30° (VSOP87, astronomia/solstice);
//  - the month containing 冬至 (270°) is month 11;
//  - if there are 13 months from one 冬至 month to the next, the first month
//    without a 中気 is the leap month (it keeps the number of the month before).
//    This also gives 閏11月 for 2033, as Japanese almanacs settled the "2033 problem".
// Rokuyou: (month + day) % 6 = 2 先勝, 3 友引, 4 先負, 5 仏滅, 0 大安, 1 赤口,
// so digit = (month + day + 4) % 6.
// Usage: npm install && node gen-rokuyou.js > ../../src/main/res/raw/rokuyou_index
const { moonphase, solstice, planetposition, deltat } = require('astronomia');
const earth = new planetposition.Planet(require('astronomia/data/vsop87Bearth').default);

const FIRST_YEAR = 1970, LAST_YEAR = 2037;
const dayOf = (y, m, d) => Date.UTC(y, m - 1, d) / 86400000; // days since 1970-01-01

// JDE (TT) -> JST day number (days since 1970-01-01, JST calendar)
function jstDay(jde) {
  const jdUT = jde - deltat.deltaT(2000 + (jde - 2451545) / 365.25) / 86400;
  return Math.floor(jdUT + 0.5 + 9 / 24) - 2440588;
}

// New moons from late 1967 to early 2040 (k = lunation number counted from 2000-01-06).
const newMoons = [];
for (let k = Math.floor((FIRST_YEAR - 2.2 - 2000) * 12.3685); k <= (LAST_YEAR + 2.2 - 2000) * 12.3685; k++) {
  newMoons.push(jstDay(moonphase.newMoon(2000 + (k + 0.1) / 12.3685)));
}

// 中気 days (longitudes 0,30,...,330°); remember which ones are 冬至.
const chuki = [];
for (let y = FIRST_YEAR - 3; y <= LAST_YEAR + 2; y++) {
  for (let lon = 0; lon < 360; lon += 30) {
    chuki.push({ day: jstDay(solstice.longitude(y, earth, lon * Math.PI / 180)), winter: lon === 270 });
  }
}

// Months: [start, end) in JST days, with their 中気 status.
const months = [];
for (let i = 0; i + 1 < newMoons.length; i++) {
  const [start, end] = [newMoons[i], newMoons[i + 1]];
  const inside = chuki.filter(c => c.day >= start && c.day < end);
  months.push({ start, end, hasChuki: inside.length > 0, winter: inside.some(c => c.winter) });
}

// Number the months between consecutive 冬至 months.
const winters = months.map((m, i) => (m.winter ? i : -1)).filter(i => i >= 0);
for (let w = 0; w + 1 < winters.length; w++) {
  const [a, b] = [winters[w], winters[w + 1]];
  let leap = -1;
  if (b - a === 13) leap = months.findIndex((m, i) => i > a && i < b && !m.hasChuki);
  else if (b - a !== 12) throw new Error('bad sui length at month ' + a);
  if (b - a === 13 && leap < 0) throw new Error('no leap month found after month ' + a);
  let n = 11;
  months[a].num = 11;
  for (let i = a + 1; i < b; i++) {
    if (i !== leap) n = n % 12 + 1;
    months[i].num = n;
    months[i].leap = i === leap;
  }
}

let out = '', mi = 0;
for (let day = dayOf(FIRST_YEAR, 1, 1); day <= dayOf(LAST_YEAR, 12, 31); day++) {
  while (months[mi].end <= day) mi++;
  const m = months[mi];
  if (m.start > day || m.num === undefined) throw new Error('no month for day ' + day);
  out += (m.num + (day - m.start + 1) + 4) % 6;
}
process.stdout.write(out);
