descriptor:properties
-- every column typed, with aliases, and the newest cell time stamp of each row
descriptor.version=1
type=scan
tables=items
columns=row_key id, d:name name, d:qty qty, d:total total, d:price price, d:active active, d:amount amount, d:raw raw, d:note note, cells_max_timestamp ts
columns.dataTypes=string, string, integer, long, double, boolean, decimal, bytes, string, long
/
descriptor:properties
-- a filter in the HBase filter language; columns without a listed type take the default one
descriptor.version=1
type=scan
tables=items
-- (binary: takes the stored bytes; in this file \u0000 writes a byte 0: integer 5 is \u0000\u0000\u0000\u0005)
columns=row_key id, d:name name, d:qty qty
columns.dataTypes=string, string
columns.defaultDataType=integer
filters=SingleColumnValueFilter('d', 'qty', >, 'binary:\u0000\u0000\u0000\u0005', true, true) AND SingleColumnValueFilter('d', 'name', =, 'substring:ir', true, true)
/
descriptor:properties
-- scan options: typed byte values (string:, base64Binary: "cjM=" is "r3", integer:, long: ...) and plain numbers
descriptor.version=1
type=scan
tables=items
columns=row_key id, d:name name
columns.defaultDataType=string
scan.startRow=string:r2
scan.stopRow=base64Binary:cjM=
scan.caching=100
/
