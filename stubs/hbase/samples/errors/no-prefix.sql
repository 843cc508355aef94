select * from items
/
