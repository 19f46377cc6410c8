<?php
function same($x) {
    return $x == $x;
}
