// Relay for the Valtaro bug report mod: keeps the Discord webhook URL off the
// players' machines. Clients post to this worker with the shared secret in the
// X-Relay-Secret header; it forwards the report to DISCORD_WEBHOOK_URL.
//
// Environment variables:
//   DISCORD_WEBHOOK_URL  the Discord webhook URL
//   RELAY_SECRET         the same secret as relaySecret in config.json
export default {
  async fetch(request, env) {
    if (request.headers.get("X-Relay-Secret") !== env.RELAY_SECRET) {
      return new Response("Forbidden", { status: 403 });
    }
    if (request.method !== "POST") {
      return new Response("Method Not Allowed", { status: 405 });
    }
    // Keep the query string: ?wait=true for the message, ?thread_id= for forum follow-ups
    const target = env.DISCORD_WEBHOOK_URL + new URL(request.url).search;
    return fetch(target, {
      method: "POST",
      headers: { "Content-Type": request.headers.get("Content-Type") ?? "application/json" },
      body: await request.arrayBuffer(),
    });
  },
};
