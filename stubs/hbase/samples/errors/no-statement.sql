script:groovy
// execute() on a statement that was never given a descriptor (a client's createStatement() then execute())
__connection__.createStatement().execute()
