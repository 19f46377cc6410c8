export function same(x: number): boolean {
    var y = x;
    return x == y;
}
