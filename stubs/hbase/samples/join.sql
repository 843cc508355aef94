descriptor:properties
-- scan the stock table and look each row key up in items (inner join on row_key): rows of stock
-- missing from items are left out; the columns come from items
descriptor.version=1
type=scan
tables=stock s, items i
scanTable=s
columns=i.row_key id, i.d:name name, i.d:qty qty
columns.dataTypes=string, string, integer
joins=s.row_key = i.row_key
joins.types=inner
get.maxVersions=1
/
