REPORT zsecond.

START-OF-SELECTION.
  DATA name TYPE string.
  WRITE 'Hello'.
