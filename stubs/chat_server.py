#!/usr/bin/env python3
"""Stand-in for the model server (an OpenAI-style chat-completions API), which can't be had here.

Serves POST /openai/v1/chat/completions on 127.0.0.1:PORT, the path of the app's default base URL.
The reply tells what was received: the last user message's text, how many image parts it had and
whether a system message came first; usage counts the words of the request's texts and the reply.
A request without a Bearer key gets 401 with an OpenAI-style error body.

Run: python3 stubs/chat_server.py PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def parts(content):
    return [{'type': 'text', 'text': content}] if isinstance(content, str) else content


def words(content):
    return sum(len(p['text'].split()) for p in parts(content) if p['type'] == 'text')


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/openai/v1/chat/completions':
            return self.answer(404, {'error': {'message': 'Unknown path'}})
        if not self.headers.get('Authorization', '').removeprefix('Bearer ').strip():
            return self.answer(401, {'error': {'message': 'Invalid API Key', 'type': 'invalid_request_error'}})
        request = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        messages = request['messages']
        last = parts([m for m in messages if m['role'] == 'user'][-1]['content'])
        text = ' '.join(p['text'] for p in last if p['type'] == 'text')
        images = sum(p['type'] == 'image_url' for p in last)
        reply = f'You said: {text} | images: {images} | system message first: {messages[0]["role"] == "system"}'
        prompt = sum(words(m['content']) for m in messages)
        completion = len(reply.split())
        self.answer(200, {
            'model': request['model'],
            'choices': [{'index': 0, 'message': {'role': 'assistant', 'content': reply}, 'finish_reason': 'stop'}],
            'usage': {'prompt_tokens': prompt, 'completion_tokens': completion, 'total_tokens': prompt + completion},
        })

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
