import { test } from "node:test";
import assert from "node:assert/strict";
import worker from "./worker.js";

const env = { DISCORD_WEBHOOK_URL: "https://discord.test/api/webhooks/1/t", RELAY_SECRET: "s3cret" };

function post(headers) {
  return new Request("https://relay.test/?wait=true", {
    method: "POST",
    headers: { "Content-Type": "multipart/form-data; boundary=b", ...headers },
    body: "--b--",
  });
}

test("refuses a report without the right secret", async () => {
  globalThis.fetch = () => assert.fail("nothing may be forwarded");
  assert.equal((await worker.fetch(post({}), env)).status, 403);
  assert.equal((await worker.fetch(post({ "X-Relay-Secret": "wrong" }), env)).status, 403);
});

test("forwards body, type and query to Discord and returns its answer", async () => {
  let sent;
  globalThis.fetch = async (url, init) => {
    sent = { url, init };
    return new Response('{"id":"1"}', { status: 200 });
  };
  const res = await worker.fetch(post({ "X-Relay-Secret": "s3cret" }), env);
  assert.equal(res.status, 200);
  assert.equal(await res.text(), '{"id":"1"}');
  assert.equal(sent.url, env.DISCORD_WEBHOOK_URL + "?wait=true");
  assert.equal(sent.init.headers["Content-Type"], "multipart/form-data; boundary=b");
  assert.equal(new TextDecoder().decode(sent.init.body), "--b--");
});
