<?php
function count_it() {
    $unused = 1;
    return 2;
}
