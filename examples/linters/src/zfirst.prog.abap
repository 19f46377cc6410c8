REPORT zfirst.
DATA lv_count TYPE i.
lv_count = 1.
WRITE lv_count.
