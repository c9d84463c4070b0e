// Runs worker.js locally in the real Workers runtime (workerd, through miniflare).
// Usage: DISCORD_WEBHOOK_URL=... RELAY_SECRET=... node dev.mjs [port]
import { Miniflare } from "miniflare";

const mf = new Miniflare({
  modules: true,
  scriptPath: new URL("worker.js", import.meta.url).pathname,
  host: "127.0.0.1",
  port: Number(process.argv[2] ?? 8787),
  bindings: {
    DISCORD_WEBHOOK_URL: process.env.DISCORD_WEBHOOK_URL ?? "",
    RELAY_SECRET: process.env.RELAY_SECRET ?? "",
  },
});
console.log(`Relay running at ${await mf.ready}`);
