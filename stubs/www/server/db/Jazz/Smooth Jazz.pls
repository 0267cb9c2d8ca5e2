[playlist]
NumberOfEntries=1
File1=http://radio.example/server/stream/jazz
Title1=Smooth Jazz
