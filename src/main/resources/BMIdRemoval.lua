-- Takes this BM's identifier (ARGV[2]) out of the BMId field, dropping the field when none is left.
local ids = redis.call('HGET', KEYS[1], 'BMId')
if not ids then
    return 0
end
local kept = {}
for id in string.gmatch(ids, '[^,]+') do
    if id ~= ARGV[2] then
        table.insert(kept, id)
    end
end
if #kept == 0 then
    return redis.call('HDEL', KEYS[1], 'BMId')
end
return redis.call('HSET', KEYS[1], 'BMId', table.concat(kept, ','))
