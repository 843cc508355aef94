descriptor:properties
-- a scan takes no parameter: this mark makes the example bind one ?
-- run with values separated by + so that the example calls addBatch, then executeBatch
descriptor.version=1
type=scan
tables=items
columns=row_key
