-- Adds this BM's identifier (ARGV[2]) once to the comma-separated BMId field of the lease key.
local ids = redis.call('HGET', KEYS[1], 'BMId')
if not ids then
    return redis.call('HSET', KEYS[1], 'BMId', ARGV[2])
end
for id in string.gmatch(ids, '[^,]+') do
    if id == ARGV[2] then
        return 0
    end
end
return redis.call('HSET', KEYS[1], 'BMId', ids .. ',' .. ARGV[2])
