function greeting(x) { return hi + x; }
