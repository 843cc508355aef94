descriptor:properties
-- one parameter per column, in order: row key, name, qty, total, price, active, amount, raw, note
descriptor.version=1
type=put
table=items
columns=row_key, d:name, d:qty, d:total, d:price, d:active, d:amount, d:raw, d:note
columns.dataTypes=string, string, integer, long, double, boolean, decimal, bytes, string
/
